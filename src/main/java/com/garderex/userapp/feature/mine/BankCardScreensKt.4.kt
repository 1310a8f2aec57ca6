package com.garderex.userapp.feature.mine
