/* Stand-in for the nine native FFmpeg libraries FFmpegManager loads (avutil-55 ... amf): gcc builds one
 * empty shared object under each name at build time (pom.xml), so System.loadLibrary succeeds on the JVM;
 * the work itself is handed to Debian's ffmpeg by FFmpegNative. */
