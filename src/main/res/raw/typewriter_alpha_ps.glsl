// Program "type_a": the text colour, covered by the glyph's alpha.
precision mediump float;
uniform sampler2D s_diffuse;
uniform vec4 u_color_0;
varying vec2 v_texcoord_0;
void main()
{
	gl_FragColor = u_color_0 * texture2D(s_diffuse, v_texcoord_0).a;
}
