// Stand-in for the push-messaging SDK's application base: a plain Application, since no push service runs here.
package com.altatix.surahalbaqarahmp3;

import android.app.Application;

public class AirBopApplication extends Application
{
}
