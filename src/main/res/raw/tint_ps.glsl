// Program "post_tint": the texture scaled by the tint colour.
precision mediump float;
varying vec2 v_texcoord_0;
uniform sampler2D s_diffuse;
uniform vec4 u_color_0;
void main()
{
	gl_FragColor = texture2D(s_diffuse, v_texcoord_0) * u_color_0;
}
