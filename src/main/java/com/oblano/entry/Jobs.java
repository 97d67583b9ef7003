package com.oblano.entry;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

/**
 * Settings that the jobs share.
 */
public class Jobs {

	/**
	 * The job's output separator, tab when it is unset.
	 */
	public static String getOutputSeparator(Configuration configuration) {
		// TextOutputFormat reads this same key, so key prefixes use the separator that is written
		// between key and value.
		return configuration.get(TextOutputFormat.SEPARATOR, "\t");
	}
}
