package com.mivorio.dev712667.app858675;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Decodes images with full 32-bit ARGB_8888 color instead of the default lower-memory
        // format.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }
}
