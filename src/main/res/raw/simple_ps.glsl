// Program "simple": the diffuse texture as it is, which holds premultiplied colours.
precision mediump float;
varying vec2 v_texcoord_0;
uniform sampler2D s_diffuse;
void main()
{
	gl_FragColor = texture2D(s_diffuse, v_texcoord_0);
}
