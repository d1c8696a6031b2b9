package com.elmevia.report;

import b.am;
import b.ax;

import d.an;
import d.b.f;
import d.b.l;
import d.b.o;
import d.b.q;
import d.b.x;

import io.a.s;

public interface UploadFileService {

  /**
   * This is a multipart POST to the base URL itself. The parts carry the storage key, the access
   * setting and the file.
   */
  @l
  @o(a = ".")
  s<an<ax>> upload(@q am filePath,
      @q am acl,
      @q am file);

  /**
   * The full URL is passed on each call instead of using the base URL.
   */
  @f
  s<an<ax>> download(@x String fileUrl);

}
