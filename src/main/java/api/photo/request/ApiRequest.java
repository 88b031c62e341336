/*
 * Base for API request objects. A subclass passes an HTTP method and a base URI to the protected
 * constructor, then its factories and setters fill in query parameters, headers and a body, and
 * public getters expose them. Query parameters are kept in a map keyed by name, so setting a name
 * twice keeps only the last value. buildUrl assembles the parameters onto the base scheme,
 * authority and path each time it is called. A body is one of three RequestBody kinds (bytes, a
 * File, or a content URI read through a ContentResolver), and each kind carries its own
 * Content-Type.
 */
package api.photo.request;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract but with no abstract methods; instances come only from subclasses, which fix the method
 * and base URI through the protected constructor.
 */
public abstract class ApiRequest {

    /**
     * Base URI fixed at construction; buildUrl reads only its scheme, encoded authority and
     * encoded path.
     */
    private Uri uri;

    private String method;

    /**
     * Header names map to one value each; a repeated name replaces the earlier value.
     */
    private HashMap<String, String> headers;

    /**
     * Query parameters by name; as a HashMap, their order in the built URL follows the map's
     * iteration, not the order they were added.
     */
    private HashMap<String, String> queryParams;

    /**
     * このフィールドは非推奨。
     * 代わりに {@link RequestBody RequestBody} を使用する。
     */
    @Deprecated
    private byte[] bodyBytes;

    /**
     * Null until setBody runs; a later setBody replaces the earlier body.
     */
    private RequestBody body;

    /**
     * このフィールドは非推奨。
     * 代わりに {@link RequestBody RequestBody} を使用する。
     */
    @Deprecated
    private String contentType = "application/octet-stream";

    protected ApiRequest(String method, Uri.Builder baseUri)
    {
        // The builder is built once here, so changes made to it afterwards do not reach this
        // request.
        init(method, baseUri.build());
    }

    private void init(String method, Uri baseUri)
    {
        uri = baseUri;
        this.method = method;
        // Each instance gets its own maps, so parameters and headers are not shared between
        // requests.
        headers = new HashMap<String, String>();
        queryParams = new HashMap<String, String>();
    }

    protected final void addHeader(String key, String value)
    {
        headers.put(key, value);
    }

    protected final void addQueryIntParam(String key, int value)
    {
        // Stored as decimal text, e.g. 20 becomes "20", in the same map as string parameters, so
        // either setter overrides the other for the same key.
        queryParams.put(key, String.valueOf(value));
    }

    protected final void addQueryParam(String key, String value)
    {
        queryParams.put(key, value);
    }

    /**
     * このメソッドは非推奨。
     * 代わりに {@link ApiRequest#getBody() getBody()} を使用する。
     * @return このリクエスト用のボディデータが格納されたバイト配列。
     */
    @Deprecated
    public final byte[] getBodyBytes()
    {
        return bodyBytes;
    }

    public final HashMap<String, String> getHeaders()
    {
        // Returns the live map rather than a copy, so edits by the caller change this request's
        // headers.
        return headers;
    }

    /**
     * このメソッドは非推奨。
     * 代わりに {@link ApiRequest#getBody() getBody()} を使用する。
     * @return このリクエスト用のContent-Type。
     */
    @Deprecated
    public final String getContentType()
    {
        return contentType;
    }

    /**
     * このリクエストに対するHTTPメソッドを返す。
     * @return このリクエストに対するHTTPメソッド。
     */
    public String getMethod()
    {
        return method;
    }

    /**
     * このリクエストで使用されるURLを構築して返す。
     * @return このリクエストで使用されるURL。
     */
    public final String buildUrl()
    {
        // The URL is rebuilt from parts on every call: any query or fragment already on the base
        // URI is dropped, and only the current queryParams are added.
        Uri.Builder baseUri = new Uri.Builder();
        baseUri.scheme(uri.getScheme());
        baseUri.encodedAuthority(uri.getEncodedAuthority());
        baseUri.encodedPath(uri.getEncodedPath());

        for (Map.Entry<String, String> entry : queryParams.entrySet())
        {
            baseUri.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        // The assembled string goes through ServerUrl.rewrite, and that method's result is what
        // callers and toString receive.
        return app.prefs.ServerUrl.rewrite(baseUri.build().toString());
    }


    public final void setAppVersion(String appVer)
    {
        // Uses the appver key, so a second call overwrites the first.
        addQueryParam("appver", appVer);
    }

    /**
     * このリクエストに対するボディの設定。
     * 
     * @param body このリクエストに対するボディ。
     */
    protected final void setBody(RequestBody body)
    {
        // Null is accepted and clears the body; getBody returns whatever was set last.
        this.body = body;
    }

    /**
     * ボディを取得する。
     * 
     * @return このリクエストのボディ。
     */
    public final RequestBody getBody()
    {
        return body;
    }

    /**
     * このリクエストの文字列表現を返す。
     * @return リクエストの文字列表現。
     */
    @Override
    public String toString() {
        return method + " " + this.buildUrl();
    }

    /**
     * リクエスト本文を表すインターフェース。
     */
    public interface RequestBody
    {
    }

    /**
     * バイト列を元にリクエスト本文を構築するクラス。
     */
    public static class BytesBody implements RequestBody
    {
        private byte[] bytes;
        private String contentType;

        /**
         * Private, so instances come only from fromString and fromStringWithType.
         */
        private BytesBody(byte[] bytes, String contentType)
        {
            this.bytes = bytes;
            this.contentType = contentType;
        }

        /**
         * 文字列を元にリクエスト本文を構築するオブジェクトを作成する。
         * 文字列は、リクエスト本文の内容として設定される。
         * 
         * @param s リクエスト本文にしたい文字列。
         * @return 文字列を元に作成されたリクエスト本文のオブジェクト。
         */
        public static BytesBody fromString(String s)
        {
            // Delegates with the octet-stream type, the same default the other body kinds use.
            return fromStringWithType(s, "application/octet-stream");
        }

        /**
         * 文字列とContent-Typeを指定し、リクエスト本文を構築するオブジェクトを作成する。
         * 
         * @param s リクエスト本文にしたい文字列。
         * @param contentType リクエスト本文に設定したいContent-Type。
         * @return 文字列を元に作成されたリクエスト本文のオブジェクト。
         */
        public static BytesBody fromStringWithType(String s, String contentType)
        {
            // getBytes() without a charset encodes with the platform default charset; a null
            // string throws NullPointerException before any body exists.
            return new BytesBody(s.getBytes(), contentType);
        }

        /**
         * バイト列を取得する。
         * 
         * @return リクエスト本文のバイト列。
         */
        public byte[] getBytes()
        {
            // Returns the stored array itself, so changes to it alter the body.
            return bytes;
        }

        /**
         * Content-Typeを取得する。
         * 
         * @return リクエスト本文のcontent type。デフォルトは「application/octet-stream」。
         */
        public String getContentType()
        {
            return contentType;
        }
    }

    /**
     * Body that refers to a file on disk; only the File reference and type are kept here, and
     * nothing is opened or read.
     */
    public static class FileBody implements RequestBody
    {
        private File file;
        private String contentType;

        private FileBody(File file, String contentType)
        {
            this.file = file;
            this.contentType = contentType;
        }

        /**
         * ファイルからファイルのリクエスト本文を構築するオブジェクトを作成する。
         * リクエストのcontent typeは「application/octet-stream」が使用される。
         * 
         * @param file リクエスト本文にしたいファイル。
         * @return ファイルを元に作成されたリクエスト本文のオブジェクト。
         */
        public static FileBody fromFile(File file)
        {
            return fromFileWithType(file, "application/octet-stream");
        }

        /**
         * ファイルとContent-Typeを指定し、リクエスト本文を構築するオブジェクトを作成する。
         * 
         * @param file リクエスト本文にしたいファイル。
         * @param contentType リクエスト本文に設定したいContent-Type。
         * @return ファイルを元に作成されたリクエスト本文のオブジェクト。
         */
        public static FileBody fromFileWithType(File file, String contentType)
        {
            return new FileBody(file, contentType);
        }

        /**
         * File for this request.
         * @return リクエスト本文のFileオブジェクト。
         */
        public File getFile() {
            return file;
        }

        /**
         * リクエスト本文のContent-Typeを取得する。
         * 
         * @return リクエスト本文のcontent type。デフォルトは「application/octet-stream」。
         */
        public String getContentType() {
            return contentType;
        }
    }

    /**
     * リソース識別子を元にリクエスト本文を構築するクラス。
     */
    public static class ContentUriBody implements RequestBody
    {
        /**
         * Kept with the URI so the content can be opened later; the body itself holds no data.
         */
        private ContentResolver resolver;
        private Uri uri;
        private String contentType;
        /**
         * Size in bytes, or -1 when unknown; hasSize tests against this marker.
         */
        private long size;
        /**
         * Null means no file name; hasFileName checks exactly that.
         */
        private String fileName;

        /**
         * リソース識別子でデータにアクセスするためのContentResolverを取得する。
         * 
         * @return リクエスト本文を取得するためのContentResolver。
         */
        public ContentResolver getResolver()
        {
            return resolver;
        }

        /**
         * リクエスト本文のContent-Typeを取得する。
         * 
         * @return リクエスト本文のcontent type。デフォルトは「application/octet-stream」。
         */
        public String getContentType()
        {
            return contentType;
        }

        /**
         * リクエスト本文のサイズを返す。
         * リクエストのサイズが不明な場合、-1が返される。
         * 
         * @return リクエスト本文のファイルサイズ、不明な場合は-1。
         */
        public long getSize()
        {
            return size;
        }

        /**
         * ファイル名を表す文字列を取得する。
         * 
         * @return ファイル名、またはnullの場合はファイル名が指定されていない。
         */
        public String getFileName() {
            return fileName;
        }

        /**
         * リクエスト本文のURIを取得する。
         * 
         * @return リクエスト本文のURI。
         */
        public Uri getUri()
        {
            return uri;
        }

        /**
         * ファイル名が指定されている時に真、そうでないならば偽を返す。
         * @return 指定されていれば真、そうでないならば偽。
         */
        public boolean hasFileName() {
            return fileName != null;
        }

        /**
         * リクエスト本文のサイズを取得可能かどうか調べる。
         * 
         * @return サイズを取得できるならば真、取得不可能ならば偽。
         */
        public boolean hasSize()
        {
            // Any value of 0 or more counts as known, so an empty resource of size 0 still has a
            // size.
            return size > -1L;
        }

        /**
         * Private, so instances are built only through ContentUriBuilder.build.
         */
        private ContentUriBody(ContentResolver resolver, Uri uri, String contentType, long size, String fileName)
        {
            this.resolver = resolver;
            this.uri = uri;
            this.contentType = contentType;
            this.size = size;
            this.fileName = fileName;
        }

        /**
         * ContentUriBodyクラスのビルダ。
         */
        public static class ContentUriBuilder
        {
            private ContentResolver resolver;
            private Uri uri;
            /**
             * Defaults copied into each built body unless changed: octet-stream type and -1 for
             * unknown size.
             */
            private String contentType = "application/octet-stream";
            private long size = -1L;
            private String fileName;

            /**
             * ContentUriBodyの引数を基に、ContentUriBuilderを構築する。
             * 
             * @param resolver コンテンツURIにアクセス可能なContentResolver。
             * @param uri コンテンツURI。
             */
            public ContentUriBuilder(ContentResolver resolver, Uri uri)
            {
                this.resolver = resolver;
                this.uri = uri;
            }

            /**
             * ContentUriBodyを構築する。
             * 
             * @return 構築されたContentUriBody。
             */
            public ContentUriBody build()
            {
                // Each call creates a new body from the builder's current values, so one builder
                // can produce several bodies.
                return new ContentUriBody(resolver, uri, contentType, size, fileName);
            }

            /**
             * contentURIから取得されたリソースのサイズを設定する。
             * 
             * @param size リソースのサイズ（バイト数）。
             * 取得不可能な場合-1を設定する。
             */
            public void setSize(long size)
            {
                // Clamps anything below -1 to -1: setSize(-5) stores -1, setSize(0) stores 0,
                // setSize(1024) stores 1024.
                this.size = size < -1 ? -1 : size;
            }
        }
    }
}
