/*
 * Reads a raw resource line by line and splits each line on commas, with no quoting, returning the
 * field arrays in file order.
 */
package app.permissions;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class CsvReader {
	/**
	 * rawリソースを1行ずつ読み込み、カンマで分割した配列のリストを返します
	 */
	public ArrayList<String[]> readCsv(Context context, int raw) throws IOException {
		ArrayList<String[]> result = new ArrayList<String[]>();

		// Decoded with the platform default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(raw)));
		List<String> input = new ArrayList<String>();

		while (true) {
			String line = reader.readLine();

			if (line == null) {
				break;
			}

			input.add(line);
		}

		reader.close();

		for (String line : input) {
			// String.split drops trailing empty fields and keeps inner ones: "a,,c" gives three
			// fields, "a,b," gives two, an empty line gives one empty field, and a line of only
			// commas gives none.
			String[] po = line.split(",");
			result.add(po);
		}

		return result;
	}
}
