package com.garderex.userapp.feature.home
