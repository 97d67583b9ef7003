package com.oblano.mapreduce;

import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

/**
 * Mapper whose output keys carry its split key in front.
 */
public abstract class KeyWrappedMapper<KEYIN, VALUEIN, KEYOUT, VALUEOUT>
		extends Mapper<KEYIN, VALUEIN, KEYOUT, VALUEOUT> {

	/**
	 * The split that this mapper's output goes to.
	 */
	public abstract int getOutputSplitKey();

	/**
	 * Wraps the context so each written key gets the split key and the separator in front.
	 */
	public class KeyMapContext {

		private final Context context;
		private final int splitKey;
		private final String separator;

		public KeyMapContext(Context context, int splitKey, String separator) {
			this.context = context;
			this.splitKey = splitKey;
			this.separator = separator;
		}

		@SuppressWarnings("unchecked")
		public KEYOUT addSplitKey(KEYOUT key) {
			// The key is rebuilt as Text from its toString(), so this cast holds only when KEYOUT
			// is Text. For example, split 2, separator ":" and key "a" give "2:a".
			return (KEYOUT) new Text(splitKey + separator + key);
		}

		public void write(KEYOUT key, VALUEOUT value) throws IOException, InterruptedException {
			context.write(addSplitKey(key), value);
		}
	}
}
