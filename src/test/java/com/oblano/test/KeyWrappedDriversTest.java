/*
 * Checks that the key-wrapped map and reduce drivers put the task's split key and the output
 * separator in front of each key written to the context, while keys written through
 * MultipleOutputs stay plain. Each test runs a small mapper or reducer that writes every pair both
 * ways. The named outputs reach the driver's mock because setup builds MultipleOutputs on the
 * mocked context.
 */
package com.oblano.test;

import com.oblano.mapreduce.KeyWrappedMapper;
import com.oblano.mapreduce.KeyWrappedReducer;

import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.core.classloader.annotations.PowerMockIgnore;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

/**
 * The PowerMock runner is needed so that the drivers can intercept the new MultipleOutputs in each
 * prepared class's setup, and the listed packages are left to the system class loader.
 */
@RunWith(PowerMockRunner.class)
@PowerMockIgnore({ "javax.*", "org.xml.*", "org.w3c.*", "jdk.internal.reflect.*" })
@PrepareForTest({ KeyWrappedDriversTest.WordMapper.class, KeyWrappedDriversTest.SumReducer.class })
public class KeyWrappedDriversTest {

	/** Writes each word of a line, to split 2, to its context and to the named output "words". */
	public static class WordMapper extends KeyWrappedMapper<LongWritable, Text, Text, IntWritable> {

		private MultipleOutputs<Text, IntWritable> mos;

		@Override
		public int getOutputSplitKey() {
			// The map test's expected output keys start with this split key.
			return 2;
		}

		@Override
		protected void setup(Context context) {
			mos = new MultipleOutputs<Text, IntWritable>(context);
		}

		@Override
		protected void map(LongWritable key, Text value, Context context)
				throws IOException, InterruptedException {
			// The line is split on single spaces, so "a b" gives a and b, while two spaces in a
			// row would give an empty word that is written too.
			for (String word : value.toString().split(" ")) {
				context.write(new Text(word), new IntWritable(1));
				mos.write("words", new Text(word), new IntWritable(1));
			}
		}
	}

	@Test
	public void mapOutputKeysCarrySplitKeyAndSeparator() throws IOException {
		KeyWrappedMapperDriver<LongWritable, Text, Text, IntWritable> driver = new KeyWrappedMapperDriver<LongWritable, Text, Text, IntWritable>();
		// With the separator set to a colon, word a becomes the expected key 2:a.
		driver.getConfiguration().set(TextOutputFormat.SEPARATOR, ":");
		driver.withMapper(new WordMapper()).withInput(new LongWritable(0), new Text("a b"))
				.withOutput(new Text("2:a"), new IntWritable(1))
				.withOutput(new Text("2:b"), new IntWritable(1))
				.withMultiOutput("words", new Text("a"), new IntWritable(1))
				.withMultiOutput("words", new Text("b"), new IntWritable(1)).runTest();
	}

	/** Sums each word's counts, to split 1, to its context and to the named output "sums". */
	public static class SumReducer extends KeyWrappedReducer<Text, IntWritable, Text, IntWritable> {

		private MultipleOutputs<Text, IntWritable> mos;

		@Override
		public int getOutputSplitKey() {
			return 1;
		}

		@Override
		protected void setup(Context context) {
			mos = new MultipleOutputs<Text, IntWritable>(context);
		}

		@Override
		protected void reduce(Text key, Iterable<IntWritable> values, Context context)
				throws IOException, InterruptedException {
			int sum = 0;
			for (IntWritable value : values) {
				sum += value.get();
			}
			context.write(key, new IntWritable(sum));
			mos.write("sums", key, new IntWritable(sum));
		}
	}

	@Test
	public void reduceOutputKeysCarrySplitKeyAndTab() throws IOException {
		KeyWrappedReducerDriver<Text, IntWritable, Text, IntWritable> driver = new KeyWrappedReducerDriver<Text, IntWritable, Text, IntWritable>();
		// Key a sums 1 and 2 to 3, and key b keeps 4. The separator is left unset, so the expected
		// keys use a tab, the default when TextOutputFormat.SEPARATOR has no value.
		driver.withReducer(new SumReducer())
				.withInput(new Text("a"), Arrays.asList(new IntWritable(1), new IntWritable(2)))
				.withInput(new Text("b"), Arrays.asList(new IntWritable(4)))
				.withOutput(new Text("1\ta"), new IntWritable(3))
				.withOutput(new Text("1\tb"), new IntWritable(4))
				.withMultiOutput("sums", new Text("a"), new IntWritable(3))
				.withMultiOutput("sums", new Text("b"), new IntWritable(4)).runTest();
	}
}
