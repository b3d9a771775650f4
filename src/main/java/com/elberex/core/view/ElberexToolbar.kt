/*
 * An AppCompat Toolbar usable from XML and code; screens find it by R.id.toolbar.
 */
package com.elberex.core.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.Toolbar

class ElberexToolbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Toolbar(context, attrs)
