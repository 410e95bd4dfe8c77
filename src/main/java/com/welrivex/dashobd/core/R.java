package com.welrivex.dashobd.core;

public final class R {
}
