// Program "p_basic" (ParticleSystem, PersistentParticleSystem): one particle, the particle mesh
// facing the camera, scaled by u_vec3_scale and turned by u_float_angle (degrees), at
// u_vec3_translation from the system's origin.
attribute vec4 a_position;
attribute vec2 a_texcoord_0;
uniform mat4 u_mtx_modelview;
uniform mat4 u_mtx_proj;
uniform vec3 u_vec3_translation;
uniform vec3 u_vec3_scale;
uniform float u_float_angle;
varying vec2 v_texcoord_0;
void main()
{
	float angle = radians(u_float_angle);
	vec2 corner = a_position.xy * u_vec3_scale.xy;
	corner = vec2(corner.x * cos(angle) - corner.y * sin(angle), corner.x * sin(angle) + corner.y * cos(angle));
	vec4 centre = u_mtx_modelview * vec4(u_vec3_translation, 1.0);
	gl_Position = u_mtx_proj * (centre + vec4(corner, 0.0, 0.0));
	v_texcoord_0 = a_texcoord_0;
}
