package com.garderex.userapp.feature.live
