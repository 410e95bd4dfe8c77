package com.welrivex.dashobd.layers.external
