package com.selratia.alisan;

import android.app.Application;

/**
 * Stand-in for the push-notification SDK's application base class. The SDK is an outside service:
 * this is a plain Application, and the app calls none of its API.
 */
public class AirBopApplication extends Application
{
}
