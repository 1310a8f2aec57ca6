package com.garderex.userapp.feature.membership
