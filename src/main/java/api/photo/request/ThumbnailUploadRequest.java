/*
 * Builds the PUT request that uploads a thumbnail image for an existing item to
 * /v2/file/upload/thumbnail on the production or staging host. The item id and MD5 travel as
 * headers, and the file is sent as a body typed with the given MIME type. A null MD5 is computed
 * by reading the whole file.
 */
package api.photo.request;

import android.net.Uri;

import app.util.hash.Md5Hasher;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

import jp.co.weltalin.android.photostorage.lib.core.PSApiClientException;

import app.io.IoUtils;

public class ThumbnailUploadRequest extends ApiRequest {

   public static ThumbnailUploadRequest create(String uniqId, File imageFile, String mimeType, String md5hash)
         throws PSApiClientException {
      return buildUpload("upload-photo-storage.yahooapis.jp", uniqId, imageFile, mimeType, md5hash);
   }

   private static ThumbnailUploadRequest buildUpload(String host, String uniqId, File imageFile,
                                                     String mimeType, String md5hash)
         throws PSApiClientException {
      Uri.Builder builder = new Uri.Builder();
      builder.scheme("https");
      builder.authority(host);
      builder.path("/v2/file/upload/thumbnail");

      // The item id header is set first, then setFileBody, which can throw PSApiClientException if
      // hashing fails.
      ThumbnailUploadRequest request = new ThumbnailUploadRequest("PUT", builder);
      request.setUniqueId(uniqId);
      request.setFileBody(imageFile, mimeType, md5hash);
      return request;
   }

   public static ThumbnailUploadRequest createStaging(String uniqId, File imageFile, String mimeType, String md5hash)
         throws PSApiClientException {
      return buildUpload("stg-upload-photo-storage.yahooapis.jp", uniqId, imageFile, mimeType, md5hash);
   }

   private ThumbnailUploadRequest(String method, Uri.Builder builder) {
      super(method, builder);
   }

   private void setUniqueId(String uniqId) {
      addHeader("x-z-photo-storage-uniqid", uniqId);
   }

   private void setMd5(String md5) {
      addHeader("x-z-photo-storage-md5", md5);
   }

   private void setFileBody(File file, String mimeType, String md5)
         throws PSApiClientException {
      // Only a null md5 triggers hashing; an empty string is sent as given.
      if (md5 == null) {
         md5 = computeFileHash(file);
      }
      setMd5(md5);
      setBody(FileBody.fromFileWithType(file, mimeType));
   }

   private String computeFileHash(File file)
         throws PSApiClientException {

      BufferedInputStream input = null;
      try {
         // Any exception while opening or reading the file is wrapped in PSApiClientException, and
         // input is handed to IoUtils.close in every case.
         input = new BufferedInputStream(new FileInputStream(file));
         return Md5Hasher.hash(input);
      } catch (Exception e) {
         throw new PSApiClientException(9, e);
      } finally {
         IoUtils.close(input);
      }
   }
}
