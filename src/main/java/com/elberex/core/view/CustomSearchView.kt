/*
 * A SearchView whose generated constructors let it be inflated from XML.
 */
package com.elberex.core.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.SearchView

class CustomSearchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SearchView(context, attrs)
