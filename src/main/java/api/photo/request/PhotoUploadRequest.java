/*
 * Builds HTTPS requests that upload one photo to the storage API. Each factory pairs a production
 * or staging host with a method, a path and a set of headers. New uploads POST to /v2/file/upload
 * with the parent id in a header, while the folder variants PUT to /v2/file/<id>/upload.
 * File-based factories fill the modified-time, MD5 and body from the file, and hash it when no MD5
 * is given. Body-based factories send the caller's MD5 and file name as given. The public setters
 * add optional headers such as force, rename and backup type after a request is built.
 */
package api.photo.request;

import android.net.Uri;

import app.util.hash.Md5Hasher;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Date;
import java.util.TimeZone;

import jp.co.weltalin.android.photostorage.lib.core.PSApiClientException;

import parsing.Iso8601Utils;

import app.io.IoUtils;

public class PhotoUploadRequest extends ApiRequest {

   public static PhotoUploadRequest create(String parentUniqId, File photoFile, String md5hash)
         throws PSApiClientException {
      return createWithParent("upload-photo-storage.yahooapis.jp", parentUniqId, photoFile, md5hash);
   }

   private static PhotoUploadRequest createWithParent(String host, String parentUniqId, File photoFile, String md5hash)
         throws PSApiClientException {
      PhotoUploadRequest request = PhotoUploadRequest.newUploadRequest(host);
      request.setParentUniqueId(parentUniqId);
      // Adds the content headers and body; throws PSApiClientException when a null md5hash forces
      // hashing and the file cannot be read.
      request.setFileContent(photoFile, md5hash);
      request.setFileName(photoFile.getName());
      return request;
   }

   public static PhotoUploadRequest create(String parentUniqId, ContentUriBody photoBody, String md5hash, String fileName) {
      return createWithBody("upload-photo-storage.yahooapis.jp", parentUniqId, photoBody, md5hash, fileName);
   }

   private static PhotoUploadRequest createWithBody(String host, String parentUniqId, ContentUriBody body,
                                                    String md5hash, String fileName) {
      // Unlike the file path, no modified-time header is set and md5hash is passed through as is,
      // so a null hash is not computed here.
      PhotoUploadRequest request = newUploadRequest(host);
      request.setParentUniqueId(parentUniqId);
      request.setBody(body);
      request.setMd5(md5hash);
      request.setFileName(fileName);
      return request;
   }

   public static PhotoUploadRequest createStaging(
         String parentUniqId, File photoFile, String md5hash) throws PSApiClientException {
      return createWithParent("stg-upload-photo-storage.yahooapis.jp", parentUniqId, photoFile, md5hash);
   }

   public static PhotoUploadRequest createStaging(
         String parentUniqId, ContentUriBody photoBody, String md5hash, String fileName) {
      return createWithBody("stg-upload-photo-storage.yahooapis.jp", parentUniqId, photoBody, md5hash, fileName);
   }

   public static PhotoUploadRequest createInFolder(String folderUniqId, File photoFile, String md5hash)
         throws PSApiClientException {
      return buildInFolder("upload-photo-storage.yahooapis.jp", folderUniqId, photoFile, md5hash);
   }

   private static PhotoUploadRequest buildInFolder(String host, String folderUniqId, File photoFile, String md5hash)
         throws PSApiClientException {
      // The folder id becomes part of the PUT path; this path adds no parent id or file name
      // header.
      PhotoUploadRequest request = PhotoUploadRequest.newUpdateRequest(host, folderUniqId);
      request.setFileContent(photoFile, md5hash);
      return request;
   }

   public static PhotoUploadRequest createInFolderStaging(String folderUniqId, File photoFile, String md5hash)
         throws PSApiClientException {
      return buildInFolder("stg-upload-photo-storage.yahooapis.jp", folderUniqId, photoFile, md5hash);
   }

   private static PhotoUploadRequest newUploadRequest(String host) {
      return newRequest(host, "/v2/file/upload", "POST");
   }

   private static PhotoUploadRequest newUpdateRequest(String host, String uniqueId) {
      // For example, an id of "abc" gives the path /v2/file/abc/upload.
      return newRequest(host, String.format("/v2/file/%s/upload", uniqueId), "PUT");
   }

   /**
    * The scheme is fixed to https, the host picks production or staging, and the path is set
    * verbatim.
    */
   private static PhotoUploadRequest newRequest(String host, String path, String method) {
      Uri.Builder builder = new Uri.Builder();
      builder.scheme("https");
      builder.authority(host);
      builder.path(path);

      return new PhotoUploadRequest(method, builder);
   }

   private PhotoUploadRequest(String method, Uri.Builder builder) {
      super(method, builder);
   }

   private void setParentUniqueId(String parentUniqId) {
      addHeader("x-z-photo-storage-parentuniqid", parentUniqId);
   }

   private void setFileContent(File photoFile, String md5hash) throws PSApiClientException {
      // Last-modified millis come from the file and are formatted in the device's default time
      // zone; for a missing file File.lastModified returns 0.
      setModifiedTime(new Date(photoFile.lastModified()), TimeZone.getDefault());

      if (md5hash == null) {
         md5hash = computeFileHash(photoFile);
      }
      setMd5(md5hash);
      setBody(FileBody.fromFile(photoFile));
   }

   private String computeFileHash(File file)
         throws PSApiClientException {

      BufferedInputStream input = null;
      try {
         // The whole file is streamed through the hasher. Any exception while opening or reading
         // is wrapped in PSApiClientException, and the finally block hands input to IoUtils.close,
         // which is still null if opening failed.
         input = new BufferedInputStream(new FileInputStream(file));
         return Md5Hasher.hash(input);
      } catch (Exception e) {
         throw new PSApiClientException(9, e);
      } finally {
         IoUtils.close(input);
      }
   }

   private void setMd5(String md5hash) {
      addHeader("x-z-photo-storage-md5", md5hash);
   }

   public void setFileName(String fileName) {
      // The name is percent-encoded with Uri.encode before it goes into the header, e.g. "a b.jpg"
      // becomes "a%20b.jpg".
      addHeader("x-z-photo-storage-filename", Uri.encode(fileName));
   }

   public void setForce(boolean isForceMode) {
      // Header values are the literal strings "true" or "false".
      addHeader("x-z-photo-storage-force", (isForceMode ? "true" : "false"));
   }

   public void setModifiedTime(Date date, TimeZone timezone) {
      addHeader("x-z-photo-storage-modifiedtime", Iso8601Utils.formatIso8601(date, timezone));
   }

   public void setRename(boolean isRenameMode) {
      addHeader("x-z-photo-storage-rename", isRenameMode ? "true" : "false");
   }

   public void setBackupType() {
      // Sends the fixed value "1".
      addHeader("x-z-photo-storage-backuptype", "1");
   }
}
