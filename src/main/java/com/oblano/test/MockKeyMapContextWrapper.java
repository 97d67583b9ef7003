/*
 * Stubs the mock task context's write so that each key a KeyWrappedMapper emits under MRUnit is
 * first passed through the mapper's KeyMapContext.addSplitKey, using the mapper's output split key
 * and the separator Jobs reads from the driver configuration. The returned key and the untouched
 * value are then collected as the test output. MRUnit calls mockWrite while it builds the wrapper;
 * the stub runs on every later context.write.
 */
package com.oblano.test;

import com.oblano.entry.Jobs;
import com.oblano.mapreduce.KeyWrappedMapper;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.TaskInputOutputContext;
import org.apache.hadoop.mrunit.internal.mapreduce.ContextDriver;
import org.apache.hadoop.mrunit.internal.mapreduce.MockMapContextWrapper;
import org.apache.hadoop.mrunit.internal.output.MockOutputCreator;
import org.apache.hadoop.mrunit.mapreduce.MapDriver;
import org.apache.hadoop.mrunit.types.Pair;
import org.mockito.Matchers;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

/**
 * Wrap mapper writer, and call mapper collector output to create multiple
 * output collector. All the map outputs need to be collected to the splitnames
 * defined inside mapper.
 */
public class MockKeyMapContextWrapper<KEYIN, VALUEIN, KEYOUT, VALUEOUT>
		extends MockMapContextWrapper<KEYIN, VALUEIN, KEYOUT, VALUEOUT> {

	public MockKeyMapContextWrapper(Configuration configuration,
			List<Pair<KEYIN, VALUEIN>> inputs,
			MockOutputCreator<KEYOUT, VALUEOUT> mockOutputCreator,
			MapDriver<KEYIN, VALUEIN, KEYOUT, VALUEOUT> driver) {
		super(configuration, inputs, mockOutputCreator, driver);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void mockWrite(final TaskInputOutputContext context,
			final ContextDriver contextDriver,
			final MockOutputCreator mockOutputCreator) {

		// These casts throw ClassCastException unless the driver is a KeyWrappedMapperDriver whose
		// mapper is a KeyWrappedMapper.
		final KeyWrappedMapperDriver<KEYIN, VALUEIN, KEYOUT, VALUEOUT> keyMapDriver = (KeyWrappedMapperDriver<KEYIN, VALUEIN, KEYOUT, VALUEOUT>) contextDriver;
		KeyWrappedMapper<KEYIN, VALUEIN, KEYOUT, VALUEOUT> mapper = (KeyWrappedMapper<KEYIN, VALUEIN, KEYOUT, VALUEOUT>) keyMapDriver
				.getMapper();

		// Split id and separator are read once here and captured by the stub, so every write uses
		// these values.
		int splitId = mapper.getOutputSplitKey();
		String seperator = Jobs.getOutputSeparator(contextDriver
				.getConfiguration());
		// The inner context is given null and serves only to call addSplitKey inside the stub.
		final KeyWrappedMapper.KeyMapContext keycontext = mapper.new KeyMapContext(null,
				splitId, seperator);

		try {
			// mock the context write, need to call mapper collector depending
			// on
			// split key
			Mockito.doAnswer(new Answer<Object>() {
				@Override
				public Object answer(InvocationOnMock invocation)
						{
					Object[] args = invocation.getArguments();
					Object obj = keycontext.addSplitKey((KEYOUT) args[0]);
					try {
						// The inherited collector is created on the first write and reused for
						// every later one.
						if (outputCollectable == null) {
							outputCollectable = mockOutputCreator
									.createMapReduceOutputCollectable(
											contextDriver.getConfiguration(),
											contextDriver
													.getOutputSerializationConfiguration(),
											context);
						}
						// Only the key is replaced; the value goes to the collector unchanged.
						outputCollectable.collect((KEYOUT) obj, (VALUEOUT) args[1]);
						return null;
					} catch (IOException e) {
						// answer is declared without checked exceptions here, so IOException must
						// be rethrown unchecked.
						throw new RuntimeException(e);
					}
				}
			}).when(context).write(Matchers.any(), Matchers.any());
		} catch (IOException e) {
			// context.write declares IOException and InterruptedException, so the stubbing call
			// must handle both.
			throw new RuntimeException(e);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}

	}

}
