// Program "post_blur_5": the taps weighted by u_color_0, the centre weight in x and the weights
// one and two taps out in y and z.
precision mediump float;
uniform sampler2D s_diffuse;
uniform vec4 u_color_0;
varying vec2 v_tap_m2;
varying vec2 v_tap_m1;
varying vec2 v_tap_p0;
varying vec2 v_tap_p1;
varying vec2 v_tap_p2;
void main()
{
	gl_FragColor = texture2D(s_diffuse, v_tap_p0) * u_color_0.x
		+ (texture2D(s_diffuse, v_tap_m1) + texture2D(s_diffuse, v_tap_p1)) * u_color_0.y
		+ (texture2D(s_diffuse, v_tap_m2) + texture2D(s_diffuse, v_tap_p2)) * u_color_0.z
		;
}
