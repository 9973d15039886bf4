// Stand-in for the image library's GlideBuilder: holds the decode format that a module sets.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder
{
	/** The decode format for bitmaps. */
	public DecodeFormat g = DecodeFormat.PREFER_RGB_565;
}
