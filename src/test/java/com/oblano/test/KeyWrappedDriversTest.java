package com.oblano.test;

import com.oblano.mapreduce.KeyWrappedMapper;

import java.io.IOException;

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

@RunWith(PowerMockRunner.class)
@PowerMockIgnore({ "javax.*", "org.xml.*", "org.w3c.*", "jdk.internal.reflect.*" })
@PrepareForTest({ KeyWrappedDriversTest.WordMapper.class })
public class KeyWrappedDriversTest {

	/** Writes each word of a line, to split 2, to its context and to the named output "words". */
	public static class WordMapper extends KeyWrappedMapper<LongWritable, Text, Text, IntWritable> {

		private MultipleOutputs<Text, IntWritable> mos;

		@Override
		public int getOutputSplitKey() {
			return 2;
		}

		@Override
		protected void setup(Context context) {
			mos = new MultipleOutputs<Text, IntWritable>(context);
		}

		@Override
		protected void map(LongWritable key, Text value, Context context)
				throws IOException, InterruptedException {
			for (String word : value.toString().split(" ")) {
				context.write(new Text(word), new IntWritable(1));
				mos.write("words", new Text(word), new IntWritable(1));
			}
		}
	}

	@Test
	public void mapOutputKeysCarrySplitKeyAndSeparator() throws IOException {
		KeyWrappedMapperDriver<LongWritable, Text, Text, IntWritable> driver = new KeyWrappedMapperDriver<LongWritable, Text, Text, IntWritable>();
		driver.getConfiguration().set(TextOutputFormat.SEPARATOR, ":");
		driver.withMapper(new WordMapper()).withInput(new LongWritable(0), new Text("a b"))
				.withOutput(new Text("2:a"), new IntWritable(1))
				.withOutput(new Text("2:b"), new IntWritable(1))
				.withMultiOutput("words", new Text("a"), new IntWritable(1))
				.withMultiOutput("words", new Text("b"), new IntWritable(1)).runTest();
	}
}
