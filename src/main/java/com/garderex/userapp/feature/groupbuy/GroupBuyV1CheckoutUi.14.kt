package com.garderex.userapp.feature.groupbuy
