// Program "blur_comp" (BlurPass): the render-target plane moved by u_vec3_translation.xy, passing
// its texture coordinates on to simple_ps.
attribute vec4 a_position;
attribute vec2 a_texcoord_0;
varying vec2 v_texcoord_0;
uniform vec3 u_vec3_translation;
void main()
{
	gl_Position = vec4(a_position.xy + u_vec3_translation.xy, 0.0, 1.0);
	v_texcoord_0 = a_texcoord_0;
}
