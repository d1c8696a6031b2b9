package com.elmevia.report;

import b.aj;
import b.am;
import b.an;
import b.au;
import b.ax;

import d.a.a.l;
import d.ap;

import io.a.s;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class FileUploader {
  private final String baseUrl = "https://file-storage.example/";
  private final String filePath;
  private final String workId;
  private UploadFileService service;

  public FileUploader(String filePath) {
    // With an empty work id, the key ends with the day folder's slash.
    this(filePath, "");
  }

  public FileUploader(String filePath, String workId) {
    this.filePath = filePath;
    this.workId = workId;
    service = new ap().a(baseUrl).a(new an()).a(l.a()).a().a(UploadFileService.class);
  }

  public final s<d.an<ax>> upload() {
    File file = new File(filePath);
    if (!file.exists()) {
      // A missing file fails the stream at once, without sending any request.
      return s.a(new FileNotFoundException());
    }
    Date date = new Date();
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    String currentDay = dateFormat.format(date);
    String uploadFileName = workId;
    // The key takes the form "tiptap_works/<yyyyMMdd>/<workId>". The local file name appears only
    // as the part's file name.
    String key = "tiptap_works/" + currentDay +"/"+uploadFileName;
    return service.upload(am.a("key", key), am.a("acl", "private"), am.a("file", file.getName(),
        au.a(aj.a("text/plain"), file))).b(io.a.h.a_2.b());
  }

  public final s<d.an<ax>> download() {
    return service.download(filePath).b(io.a.h.a_2.b());
  }
}
