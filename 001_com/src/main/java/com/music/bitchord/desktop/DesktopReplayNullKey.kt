package com.music.bitchord.desktop
