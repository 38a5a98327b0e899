package utils

import androidx.lifecycle.ViewModel

/** MainActivity's ViewModel. */
class MainViewModel : ViewModel()
