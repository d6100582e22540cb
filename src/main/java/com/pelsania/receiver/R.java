package com.pelsania.receiver;

public final class R
{
    private R()
    {
    };
}
