package com.syrelix.app;

import android.content.Context;

public class ScreenUtils
{
    // The max_width dimension in pixels; a screen has a maximum width when it is positive.
    static int getMaxWidth(Context context)
    {
        return context.getResources().getDimensionPixelSize(R.dimen.max_width);
    }

    static boolean hasMaxWidth(Context context)
    {
        return getMaxWidth(context) > 0;
    }
}
