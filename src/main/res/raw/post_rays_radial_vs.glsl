// Program "post_rays_radial_rgba" (RenderPostRays): the render-target plane, with the ray through
// each texel towards the ray origin. u_color_0 holds the origin in texture coordinates (x, y), the
// first of the pass's samples (z) and the number of steps from the texel to the origin (w).
attribute vec4 a_position;
attribute vec2 a_texcoord_0;
uniform vec4 u_color_0;
varying vec2 v_texcoord_0;
varying vec2 v_step;
void main()
{
	gl_Position = vec4(a_position.xy, 0.0, 1.0);
	v_step = (u_color_0.xy - a_texcoord_0) / u_color_0.w;
	v_texcoord_0 = a_texcoord_0 + v_step * u_color_0.z;
}
