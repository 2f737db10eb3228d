// Program "curvedpath": the path's colour.
precision mediump float;
varying vec4 v_color_0;
void main()
{
	gl_FragColor = v_color_0;
}
