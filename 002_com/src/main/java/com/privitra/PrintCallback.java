package com.privitra;

public interface PrintCallback
{

    public abstract void printSucceeded(String s, String s1, String s2, String s3);

    public abstract void printFailed(String s, String s1, String s2, String s3);

    public abstract void printMessage(String s, String s1, String s2, String s3);
}
