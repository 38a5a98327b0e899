/*
 * An Activity subclass with no members; AppCompatActivity supplies all behaviour.
 */
package com.taltator.flitrack.vts.main

import androidx.appcompat.app.AppCompatActivity

class PrivacyPolicy : AppCompatActivity()
