// Program "post_blur_3": the taps weighted by u_color_0, the centre weight in x and the weight one
// tap out in y.
precision mediump float;
uniform sampler2D s_diffuse;
uniform vec4 u_color_0;
varying vec2 v_tap_m1;
varying vec2 v_tap_p0;
varying vec2 v_tap_p1;
void main()
{
	gl_FragColor = texture2D(s_diffuse, v_tap_p0) * u_color_0.x
		+ (texture2D(s_diffuse, v_tap_m1) + texture2D(s_diffuse, v_tap_p1)) * u_color_0.y
		;
}
