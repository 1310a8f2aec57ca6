package com.garderex.userapp.core.im.ims
