package com.music.valdetec.ui.haptics

/** Tactile events the app can request. */
enum class Haptic { Tick, Tap, Select, ToggleOn, ToggleOff, SkipNext, SkipPrevious, Resume, Pause, Expand }
