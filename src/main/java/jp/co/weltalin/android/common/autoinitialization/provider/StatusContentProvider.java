/*
 * Answers status queries from other applications, where the request arrives as XML in the
 * selection argument of query. Each caller is first checked by isAllowedPackage, which combines
 * the SHA-1 of the caller's first signing certificate, an allow list supplied by a subclass, and a
 * signature match with this app. Accepted requests are parsed, sent by their data kind to one of
 * three overridable handlers, and the handler's reply is serialized back as a cursor with one row
 * and one column. The default allow list rejects every caller, and the default handlers reply with
 * null.
 */
package jp.co.weltalin.android.common.autoinitialization.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import app.initstatus.InitializationStatusXml;

import app.initstatus.model.CommandType;
import app.initstatus.model.StatusMessage;

public abstract class StatusContentProvider extends ContentProvider {
	private static final String[] STATUS_COLUMNS = {
			"STATUS"
	};

	/**
	 * Turns each byte into two uppercase hex digits with the delimiter between bytes, so { 0x0A,
	 * 0xFF } with ':' gives "0A:FF", and the capacity l * 3 - 1 is exactly that length. The & 0xf
	 * masks undo the sign extension of negative bytes. Null or empty input gives an empty string.
	 */
	private static String toHex(byte[] bytes, Character delimiter) {
		if (bytes == null) {
			return "";
		}
		int l = bytes.length;
		if (l == 0) {
			return "";
		}
		StringBuilder builder = new StringBuilder(l * 3 - 1);
		for (int index = 0; index < l; index ++) {
			byte b = bytes[index];
			if (index != 0) {
				builder.append(delimiter);
			}
			builder.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16)));
			builder.append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
		}
		return builder.toString();
	}

	private boolean isSignedBy(String callerPackage) {
		Context context = getContext();
		if (context == null) {
			return false;
		}
		String selfPackage = context.getPackageName();

		if (callerPackage == null) {
			return false;
		} else if (selfPackage == null) {
			return false;
		}

		// True only when the platform reports that both packages are signed with matching
		// certificates; a missing context or a null package name returns false before this point.
		return (context.getPackageManager().checkSignatures(selfPackage, callerPackage) == PackageManager.SIGNATURE_MATCH);
	}

	public String getCallerPackage() {
		return getCallingPackage();
	}

	protected StatusMessage handleReportStatus(String callerPackage, StatusMessage request) {
		return null;
	}

	protected StatusMessage handleApplicationStatus(String callerPackage, StatusMessage request) {
		return null;
	}

	protected StatusMessage handleSequencerStatus(String callerPackage, StatusMessage request) {
		return null;
	}

	private MatrixCursor buildStatusCursor(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, String callerPackage) {
		MatrixCursor cursor = new MatrixCursor(STATUS_COLUMNS);
		String[] values = new String[1];
		StatusMessage response = null;

		try {
			// Any exception here is caught below and turns the row into an empty string. That
			// includes a parse failure, a handler failure, or a null data kind reaching the
			// switch.
			StatusMessage request = InitializationStatusXml.fromXml(selection);

			switch (request.getApiDataKind()) {
				case COMMAND_REQUEST_APPLICATION_STATUS:
					response = handleApplicationStatus(callerPackage, request);
					break;

				case COMMAND_REQUEST_SEQUENCER_STATUS:
					response = handleSequencerStatus(callerPackage, request);
					break;

				case COMMAND_REPORT_APPLICATION_STATUS:
					response = handleReportStatus(callerPackage, request);
					break;

				// Any other kind leaves response null, and null is still passed to toXml.
				default:
					break;
			}
			values[0] = InitializationStatusXml.toXml(response);
		} catch (Exception e) {
			values[0] = "";
		}
		cursor.addRow(values);

		return cursor;
	}

	private String getCertificateSha1(String callerPackage) {
		try {
			int sdkVer = Build.VERSION.SDK_INT;
			int flag = sdkVer >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
			PackageManager packageManager = getContext().getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(callerPackage, flag);
			Signature[] signatures = sdkVer >= Build.VERSION_CODES.P ?
					packageInfo.signingInfo.getApkContentsSigners() :
					packageInfo.signatures;

			// Only the first signer is hashed. A package with no signers throws here, and the
			// method then returns null.
			Signature signature = signatures[0];
			byte[] signatureBytes = signature.toByteArray();
			InputStream inputStream = new ByteArrayInputStream(signatureBytes);
			CertificateFactory cFactory = CertificateFactory.getInstance("X509");
			X509Certificate x509Certificate = (X509Certificate) cFactory.generateCertificate(inputStream);

			MessageDigest sha1Digester = MessageDigest.getInstance("SHA1");
			// SHA-1 over the encoded certificate gives 20 bytes, which toHex turns into 59
			// characters of colon-separated pairs. Any failure in the lookup, the parsing or the
			// digest returns null.
			byte[] rawCertHash = sha1Digester.digest(x509Certificate.getEncoded());

			return toHex(rawCertHash, ':');
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Entries of { package name, certificate SHA1 or null }.
	 * A null certificate means the caller must share this app's signature.
	 */
	protected String[][] getAllowedPackages() {
		// With this default null list, isAllowedPackage rejects every caller.
		return null;
	}

	private boolean isAllowedPackage(String callerPackage) {
		if (TextUtils.isEmpty(callerPackage)) {
			return false;
		}

		// The hash is computed before the list is read. So a package whose signing certificate
		// cannot be read is refused, even for entries that only ask for a signature match.
		String allowedCertSha1 = getCertificateSha1(callerPackage);
		if (allowedCertSha1 == null) {
			return false;
		}

		String[][] allowedPackages = getAllowedPackages();
		if (allowedPackages == null) {
			return false;
		}
		for (String[] allowedPackage : allowedPackages) {
			if (allowedPackage == null || allowedPackage.length < 1) {
				continue;
			}
			String packageName = allowedPackage[0];

			if (packageName == null || !callerPackage.equals(packageName)) {
				continue;
			}

			if (allowedPackage.length >= 2) {
				String certSha1 = allowedPackage[1];
				// A null hash in the entry, like an entry with one element, accepts the caller
				// only when it is signed like this app. Otherwise the loop goes on to later
				// entries with the same name.
				if (certSha1 == null) {
					if (isSignedBy(callerPackage)) {
						return true;
					}
					continue;
				}
				// This is an exact, case-sensitive string comparison, so the configured hash must
				// be uppercase and colon-separated, as toHex produces it.
				if (!allowedCertSha1.equals(certSha1)) {
					continue;
				}
			} else {
				if (isSignedBy(callerPackage)) {
					return true;
				}
				continue;
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		try {
			String callerPackage = getCallerPackage();

			// The caller check runs first. A rejected caller, an empty selection and any exception
			// all return null rather than a cursor.
			if (!isAllowedPackage(callerPackage)) {
				return null;
			}

			if (TextUtils.isEmpty(selection)) {
				return null;
			}

			return buildStatusCursor(uri, projection, selection, selectionArgs, sortOrder, callerPackage);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
