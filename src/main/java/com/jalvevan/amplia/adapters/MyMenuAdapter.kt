package com.jalvevan.amplia.adapters

import android.content.Context
import android.widget.ArrayAdapter

/**
 * The main screen's menu: one plain text row per label, in the order given.
 */
class MyMenuAdapter(context: Context, items: Array<String>) :
    ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items)
