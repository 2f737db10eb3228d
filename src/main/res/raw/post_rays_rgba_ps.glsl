// Program "post_rays_radial_rgba": the mean of eight samples along the ray towards the origin.
precision mediump float;
uniform sampler2D s_diffuse;
varying vec2 v_texcoord_0;
varying vec2 v_step;
void main()
{
	vec4 sum = vec4(0.0);
	for(int i = 0; i < 8; i++)
	{
		sum += texture2D(s_diffuse, v_texcoord_0 + v_step * float(i));
	}
	gl_FragColor = sum * 0.125;
}
