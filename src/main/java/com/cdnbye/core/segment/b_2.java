package com.cdnbye.core.segment;

public interface b_2 {
    void a(String error);

    void a(byte[] data, String contentType);
}
