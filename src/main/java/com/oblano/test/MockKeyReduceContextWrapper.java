/*
 * Stubs the mock context's write for a KeyWrappedReducer under MRUnit so that each output key is
 * passed through KeyReducerContext.addSplitKey before it is collected as test output. The
 * reducer's output split key and the separator from Jobs.getOutputSeparator are read once and
 * shared by all writes. The output collector is built on the first write and then reused.
 */
package com.oblano.test;

import com.oblano.entry.Jobs;
import com.oblano.mapreduce.KeyWrappedReducer;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.TaskInputOutputContext;
import org.apache.hadoop.mrunit.internal.mapreduce.ContextDriver;
import org.apache.hadoop.mrunit.internal.mapreduce.MockReduceContextWrapper;
import org.apache.hadoop.mrunit.internal.output.MockOutputCreator;
import org.apache.hadoop.mrunit.mapreduce.ReduceDriver;
import org.apache.hadoop.mrunit.types.KeyValueReuseList;
import org.mockito.Matchers;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

public class MockKeyReduceContextWrapper<KEYIN, VALUEIN, KEYOUT, VALUEOUT>
		extends MockReduceContextWrapper<KEYIN, VALUEIN, KEYOUT, VALUEOUT> {

	public MockKeyReduceContextWrapper(Configuration configuration,
			List<KeyValueReuseList<KEYIN, VALUEIN>> inputs,
			MockOutputCreator<KEYOUT, VALUEOUT> mockOutputCreator,
			ReduceDriver<KEYIN, VALUEIN, KEYOUT, VALUEOUT> driver) {
		super(configuration, inputs, mockOutputCreator, driver);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void mockWrite(final TaskInputOutputContext context,
			final ContextDriver contextDriver,
			final MockOutputCreator mockOutputCreator) {

		// Only valid when the driver is a KeyWrappedReducerDriver.
		final KeyWrappedReducerDriver<KEYIN, VALUEIN, KEYOUT, VALUEOUT> keyReduceDriver = (KeyWrappedReducerDriver<KEYIN, VALUEIN, KEYOUT, VALUEOUT>) contextDriver;
		// Throws ClassCastException when the driver's reducer is not a KeyWrappedReducer.
		KeyWrappedReducer<KEYIN, VALUEIN, KEYOUT, VALUEOUT> reducer = (KeyWrappedReducer<KEYIN, VALUEIN, KEYOUT, VALUEOUT>) keyReduceDriver
				.getReducer();

		// Both values are fixed when the stub is installed, not looked up again on each write.
		int splitId = reducer.getOutputSplitKey();
		String seperator = Jobs.getOutputSeparator(contextDriver
				.getConfiguration());
		// Built over a null context because the stub only needs its addSplitKey method.
		final KeyWrappedReducer.KeyReducerContext keycontext = reducer.new KeyReducerContext(
				null, splitId, seperator);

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
						// outputCollectable is an inherited field, so one collector serves all
						// writes after the first.
						if (outputCollectable == null) {
							outputCollectable = mockOutputCreator
									.createMapReduceOutputCollectable(
											contextDriver.getConfiguration(),
											contextDriver
													.getOutputSerializationConfiguration(),
											context);
						}
						// The value is collected unchanged; only the key comes from addSplitKey.
						outputCollectable.collect((KEYOUT) obj, (VALUEOUT) args[1]);
						return null;
					} catch (IOException e) {
						// This answer declares no checked exceptions, so IOException is wrapped.
						throw new RuntimeException(e);
					}
				}
			}).when(context).write(Matchers.any(), Matchers.any());
		} catch (IOException e) {
			// The stubbing call still names context.write, which declares IOException and
			// InterruptedException.
			throw new RuntimeException(e);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}

	}

}
