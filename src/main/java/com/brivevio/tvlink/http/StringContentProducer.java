package com.brivevio.tvlink.http;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.ContentProducer;

/**
 * Writes a fixed string, UTF-8 encoded, as the body of an EntityTemplate.
 */
class StringContentProducer implements ContentProducer {

  private final String content;

  public StringContentProducer(String content) {
    this.content = content;
  }

  @Override
  public void writeTo(OutputStream out) throws IOException {
    out.write(content.getBytes("UTF-8"));
    out.flush();
  }
}
