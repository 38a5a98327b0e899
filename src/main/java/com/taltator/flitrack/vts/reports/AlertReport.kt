/*
 * An Activity subclass with no members; AppCompatActivity supplies all behaviour.
 */
package com.taltator.flitrack.vts.reports

import androidx.appcompat.app.AppCompatActivity

class AlertReport : AppCompatActivity()
