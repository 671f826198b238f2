/*
 * Maps between flat plane coordinates and a fisheye-style disk through two stacked rotations.
 * setPitchYaw builds the forward, up and side basis from one angle pair. setCameraParams then
 * expresses a second pair's two directions in that basis as viewX and viewZ, with viewY as their
 * cross product. So setPitchYaw must come first, and cameraParams must be set before project or
 * unproject, as the constructor does with {0, 0, 1}.
 */
package unnamed;

public class IpixCamera {

	public float	radius	= 0xFF;
	public float[]	viewZ	= new float[3];
	public float[]	viewY	= new float[3];
	public float[]	viewX	= new float[3];
	public float[]	up		= new float[3];
	public float[]	side	= new float[3];
	public float[]	forward	= new float[3];
	public float[]	cameraParams = null;

	public IpixCamera() {
		float[] p = { 0, 0, 1 };

		setPitchYaw(p);
		setCameraParams(p);
	}

	/**
	 * c must be a separate array from a and b, because c[0] is written before a[0] and b[0] are
	 * read for the later components.
	 */
	private final void cross(float[] a, float[] b, float[] c)
	{
		c[0] = a[1] * b[2] - a[2] * b[1];
		c[1] = a[2] * b[0] - a[0] * b[2];
		c[2] = a[0] * b[1] - a[1] * b[0];
	}

	private final float dot(float[] a, float[] b)
	{
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	/**
	 * Rotates (vec[0], vec[1], cameraParams[2] * radius) into view space, then rescales the first
	 * two components so that distance from the centre follows the angle off the depth axis. At 90
	 * degrees off axis, atan2 gives PI/2, and PI/2 times 2/PI is 1, so the point lands exactly
	 * radius away. Points within 1e-5 of the axis go to (0, 0). Returns the unscaled depth.
	 */
	public final float project(float[] vec, float[] out)
	{
		out[0] = vec[0] * viewY[0] + vec[1] * viewX[0] + cameraParams[2] * radius * viewZ[0];
		out[1] = vec[0] * viewY[1] + vec[1] * viewX[1] + cameraParams[2] * radius * viewZ[1];
		float depth = vec[0] * viewY[2] + vec[1] * viewX[2] + cameraParams[2] * radius * viewZ[2];

		float zoomFactor;

		float r2 = out[0] * out[0] + out[1] * out[1];
		r2 = (float) Math.sqrt(r2);
		if (r2 < 1e-05F) {
			out[0] = out[1] = 0;
		} else {
			// 0.63661975 is 2 / PI
			zoomFactor = (float) Math.atan2(r2, Math.abs(depth)) * 0.63661975F * radius / r2;
			out[0] *= zoomFactor;
			out[1] *= zoomFactor;
		}

		return depth;
	}

	public final void setCameraParams(float[] p)
	{
		cameraParams = p;

		float cos1 = (float) Math.cos(p[0]);
		float sin1 = (float) Math.sin(p[0]);
		float cos2 = (float) Math.cos(p[1]);
		float sin2 = (float) Math.sin(p[1]);

		float[] fwd = { sin1 * sin2, cos2, cos1 * sin2 };
		float[] upl = { sin1 * cos2, -sin2, cos1 * cos2 };

		viewX[0] = dot(side, fwd);
		viewX[1] = dot(forward, fwd);
		viewX[2] = dot(up, fwd);

		viewZ[0] = dot(side, upl);
		viewZ[1] = dot(forward, upl);
		viewZ[2] = dot(up, upl);

		cross(viewX, viewZ, viewY);
	}

	/**
	 * Reverses project: a distance r1 from the centre becomes the angle r1 / radius * PI/2, so r1
	 * = radius gives 90 degrees, and sign picks the depth direction. The rebuilt direction is
	 * intersected with the plane at distance radius * cameraParams[2]. Returns false, leaving
	 * output untouched, when that direction is not more than 1e-5 in front.
	 */
	public final boolean unproject(float sign, float[] input, float[] output)
	{
		sign = (sign >= 0) ? 1 : -1;

		boolean result;
		float r1 = (float) Math.sqrt(input[0] * input[0] + input[1] * input[1]);

		float cameraRadius = radius * cameraParams[2];

		if (r1 < 1e-05F) {
			if (sign * viewZ[2] > 1e-05F) {
				output[0] = viewY[2] * cameraRadius / viewZ[2];
				output[1] = viewX[2] * cameraRadius / viewZ[2];
				result = true;
			} else {
				result = false;
			}
		} else {
			// 1.5707964 is PI / 2
			float angle = 1.5707964F * r1 / radius;
			float c1 = (float) Math.sin(angle);
			float c2 = (float) Math.cos(angle);
			float signedR = sign * r1;

			float zcomp = input[0] * c1 * viewZ[0] + input[1] * c1 * viewZ[1] + signedR * c2 * viewZ[2];
			{
				if (zcomp <= 1e-05F) {
					result = false;
				} else {
					zcomp = 1 / zcomp;
					output[0] = cameraRadius * zcomp * (input[0] * viewY[0] * c1 + input[1] * viewY[1] * c1 + viewY[2] * signedR * c2);
					output[1] = (signedR * viewX[2] * c2 + (viewX[0] * input[0] * c1 + input[1] * viewX[1] * c1)) * (zcomp * cameraRadius);
					result = true;
				}
			}
		}

		return result;
	}

	public final void setRadius(float r)
	{
		// Zero or negative input falls back to 255, the same as the field's initial value.
		radius = (r > 0) ? r : 255.0F;
	}

	public final void setPitchYaw(float[] p)
	{
		float cos1 = (float) Math.cos(p[0]);
		float sin1 = (float) Math.sin(p[0]);
		float cos2 = (float) Math.cos(p[1]);
		float sin2 = (float) Math.sin(p[1]);

		forward[0] = sin1 * sin2;
		forward[1] = cos2;
		forward[2] = cos1 * sin2;

		up[0] = sin1 * cos2;
		up[1] = -sin2;
		up[2] = cos1 * cos2;

		cross(forward, up, side);
	}
}
