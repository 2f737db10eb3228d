// Program "post_blur_5" (RenderPostBlur): one pass of a 5-tap Gaussian blur over the render-target
// plane. u_vec2_size is the step between taps, along x or along y.
attribute vec4 a_position;
attribute vec2 a_texcoord_0;
uniform vec2 u_vec2_size;
varying vec2 v_tap_m2;
varying vec2 v_tap_m1;
varying vec2 v_tap_p0;
varying vec2 v_tap_p1;
varying vec2 v_tap_p2;
void main()
{
	gl_Position = vec4(a_position.xy, 0.0, 1.0);
	v_tap_m2 = a_texcoord_0 + u_vec2_size * -2.0;
	v_tap_m1 = a_texcoord_0 + u_vec2_size * -1.0;
	v_tap_p0 = a_texcoord_0 + u_vec2_size * 0.0;
	v_tap_p1 = a_texcoord_0 + u_vec2_size * 1.0;
	v_tap_p2 = a_texcoord_0 + u_vec2_size * 2.0;
}
