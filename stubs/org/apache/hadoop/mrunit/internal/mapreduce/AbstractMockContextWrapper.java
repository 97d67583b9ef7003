package org.apache.hadoop.mrunit.internal.mapreduce;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.TaskInputOutputContext;
import org.apache.hadoop.mrunit.internal.output.MockOutputCreator;
import org.apache.hadoop.mrunit.internal.output.OutputCollectable;
import org.apache.hadoop.mrunit.types.Pair;
import org.mockito.Matchers;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

/**
 * Stand-in for MRUnit 1.1.0's class of the same name, which has no mockWrite hook: the base of the
 * release's MockMapContextWrapper and MockReduceContextWrapper, with the hook that the drivers'
 * context wrappers override.
 */
abstract class AbstractMockContextWrapper<KEYIN, VALUEIN, KEYOUT, VALUEOUT, CONTEXT extends TaskInputOutputContext<KEYIN, VALUEIN, KEYOUT, VALUEOUT>> {

	protected CONTEXT context;
	protected final MockOutputCreator<KEYOUT, VALUEOUT> mockOutputCreator;
	protected final Configuration configuration;
	protected OutputCollectable<KEYOUT, VALUEOUT> outputCollectable;

	public AbstractMockContextWrapper(Configuration configuration,
			MockOutputCreator<KEYOUT, VALUEOUT> mockOutputCreator) {
		this.configuration = configuration;
		this.mockOutputCreator = mockOutputCreator;
	}

	/** Stubs the mock context's configuration and writes; called by create(). */
	protected void createCommon(TaskInputOutputContext context, ContextDriver contextDriver,
			MockOutputCreator mockOutputCreator) {
		Mockito.when(context.getConfiguration()).thenReturn(contextDriver.getConfiguration());
		mockWrite(context, contextDriver, mockOutputCreator);
	}

	/** Collects each written pair through the output collectable, made on the first write. */
	@SuppressWarnings("unchecked")
	protected void mockWrite(final TaskInputOutputContext context,
			final ContextDriver contextDriver, final MockOutputCreator mockOutputCreator) {
		try {
			Mockito.doAnswer(new Answer<Object>() {
				@Override
				public Object answer(InvocationOnMock invocation) throws Throwable {
					if (outputCollectable == null) {
						outputCollectable = mockOutputCreator.createMapReduceOutputCollectable(
								contextDriver.getConfiguration(),
								contextDriver.getOutputSerializationConfiguration(), context);
					}
					outputCollectable.collect((KEYOUT) invocation.getArguments()[0],
							(VALUEOUT) invocation.getArguments()[1]);
					return null;
				}
			}).when(context).write(Matchers.any(), Matchers.any());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected abstract CONTEXT create() throws java.io.IOException, InterruptedException;

	public List<Pair<KEYOUT, VALUEOUT>> getOutputs() throws java.io.IOException {
		return outputCollectable == null ? new ArrayList<Pair<KEYOUT, VALUEOUT>>()
				: outputCollectable.getOutputs();
	}

	public CONTEXT getMockContext() {
		return context;
	}
}
