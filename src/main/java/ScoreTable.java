import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Online high score table. Talks HTTP GET to the base URL in the JAD property Score-URL:
 * base?op=register&name=..&mail=.., base?op=score&name=..&mail=..&score=.. and
 * base?op=top[&name=..]. Answers are UTF-8 text lines, the first being OK on success.
 */
public final class ScoreTable
{
	// ---- members ----------------------------------------------------------

	public int score;								// player's total points
	public int ownScore;							// player's best on the server, 0 when none
	public int ownRank;								// player's rank (1-based) in the whole table
	public int count;								// entries loaded, up to 10
	public String[] entryNames = new String[10];
	public int[] entryScores = new int[10];
	public String playerName;
	public String playerMail;

	private static final String HEX = "0123456789ABCDEF";

	// ---- implementation ----------------------------------------------------

	/**
	 * Phase 0 registers name and mail (0 ok, 1 name held by another mail), phase 1 sends the
	 * score, phase 2 loads the top ten and the own rank. Returns -1 on any failure. Blocks while
	 * the request runs.
	 */
	public int submit(int phase)
	{
		try
		{
			String base = Navigator.midlet.getAppProperty("Score-URL");
			if (base == null || (base = base.trim()).length() == 0 || phase < 0 || phase > 2)
				return -1;

			StringBuffer url = new StringBuffer(base).append(base.indexOf('?') < 0 ? '?' : '&');
			if (phase < 2)
			{
				if (playerName == null || playerMail == null)
					return -1;
				url.append(phase == 0 ? "op=register" : "op=score");
				addParam(url, "name", playerName);
				addParam(url, "mail", playerMail);
				if (phase == 1)
					addParam(url, "score", Integer.toString(score));
			}
			else
			{
				url.append("op=top");
				if (playerName != null)
					addParam(url, "name", playerName);
			}

			String[] lines = request(url.toString());

			// register: OK or TAKEN
			if (phase == 0)
				return lines[0].equals("OK") ? 0 : lines[0].equals("TAKEN") ? 1 : -1;
			if (!lines[0].equals("OK") || lines.length < 2)
				return -1;

			// score: OK, then the best score the server now holds
			if (phase == 1)
			{
				ownScore = Integer.parseInt(lines[1]);
				return 0;
			}

			// top: OK, "rank best" of the player (0 0 if none), then up to ten "score name"
			String own = lines[1];
			int space = own.indexOf(' ');
			int rank = Integer.parseInt(own.substring(0, space));
			int best = Integer.parseInt(own.substring(space + 1));

			// parse into temporaries, so a bad answer leaves the table as it was
			int n = lines.length - 2 < 10 ? lines.length - 2 : 10;
			String[] names = new String[10];
			int[] values = new int[10];
			for (int i = 0; i < n; i++)
			{
				String line = lines[i + 2];
				space = line.indexOf(' ');
				values[i] = Integer.parseInt(line.substring(0, space));
				names[i] = line.substring(space + 1);
			}

			count = n;
			entryNames = names;
			entryScores = values;
			if (playerName != null)
			{
				ownRank = rank;
				ownScore = best;
			}
			return 0;
		}
		catch (Exception e)
		{
			// connection, security, number format or short answer
			return -1;
		}
	}

	/** Appends &key=value with value percent-encoded as UTF-8. */
	private static void addParam(StringBuffer url, String key, String value) throws IOException
	{
		url.append('&').append(key).append('=');
		byte[] bytes = value.getBytes("UTF-8");
		for (int i = 0; i < bytes.length; i++)
		{
			int b = bytes[i] & 0xff;
			if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9'
					|| b == '-' || b == '_' || b == '.' || b == '~')
				url.append((char) b);
			else
				url.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 15));
		}
	}

	/** Sends one GET and returns the answer's lines without CR/LF (at least one line). */
	private static String[] request(String url) throws IOException
	{
		HttpConnection conn = null;
		InputStream in = null;
		try
		{
			conn = (HttpConnection) Connector.open(url);
			conn.setRequestMethod(HttpConnection.GET);
			if (conn.getResponseCode() != HttpConnection.HTTP_OK)
				throw new IOException("HTTP " + conn.getResponseCode());

			in = conn.openInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[256];
			int n;
			while ((n = in.read(buf)) > 0)
			{
				out.write(buf, 0, n);
				if (out.size() > 8192)
					throw new IOException("answer too long");
			}

			String text = new String(out.toByteArray(), "UTF-8");
			Vector lines = new Vector();
			for (int start = 0, end; start < text.length(); start = end + 1)
			{
				if ((end = text.indexOf('\n', start)) < 0)
					end = text.length();
				String line = text.substring(start, end);
				lines.addElement(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
			}
			if (lines.size() == 0)
				lines.addElement("");

			String[] result = new String[lines.size()];
			lines.copyInto(result);
			return result;
		}
		finally
		{
			if (in != null)
				try { in.close(); } catch (IOException e) { }
			if (conn != null)
				try { conn.close(); } catch (IOException e) { }
		}
	}
}
