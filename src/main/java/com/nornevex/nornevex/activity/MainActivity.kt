package com.nornevex.nornevex.activity

import android.app.Activity

/**
 * Opened by the adapters with extras; its screen is not part of this code.
 */
class MainActivity : Activity()
