/*
 * Groups the inputs by key and runs the reducer on a mock context from createContextWrapper, after
 * custom swaps each new MultipleOutputs built on that context for mos, then returns the collected
 * outputs.
 */
package org.apache.hadoop.mrunit.mapreduce;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.mapreduce.Counters;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mrunit.ReduceDriverBase;
import org.apache.hadoop.mrunit.internal.mapreduce.ContextDriver;
import org.apache.hadoop.mrunit.internal.mapreduce.MockReduceContextWrapper;
import org.apache.hadoop.mrunit.internal.output.MockMultipleOutputs;
import org.apache.hadoop.mrunit.types.KeyValueReuseList;
import org.apache.hadoop.mrunit.types.Pair;
import org.powermock.api.mockito.PowerMockito;

/**
 * Stand-in for MRUnit 1.1.0's ReduceDriver, which has no createContextWrapper or custom hook: runs
 * the reducer on the wrapper's mock context, with the hooks that KeyWrappedReducerDriver overrides.
 */
public class ReduceDriver<K1, V1, K2, V2> extends ReduceDriverBase<K1, V1, K2, V2, ReduceDriver<K1, V1, K2, V2>>
		implements ContextDriver {

	protected List<KeyValueReuseList<K1, V1>> groupedInputs;
	private Reducer<K1, V1, K2, V2> myReducer;
	private final Counters counters = new Counters();

	public ReduceDriver<K1, V1, K2, V2> withReducer(Reducer<K1, V1, K2, V2> reducer) {
		myReducer = reducer;
		return this;
	}

	public Reducer<K1, V1, K2, V2> getReducer() {
		return myReducer;
	}

	@Override
	public Counters getCounters() {
		return counters;
	}

	@Override
	public List<Pair<K2, V2>> run() throws IOException {
		preRunChecks(myReducer);
		initDistributedCache();
		try {
			groupedInputs = new ReduceFeeder<K1, V1>(getConfiguration()).updateAll(inputs);
			MockReduceContextWrapper<K1, V1, K2, V2> wrapper = createContextWrapper();
			custom(wrapper);
			myReducer.run(wrapper.getMockContext());
			return wrapper.getOutputs();
		} catch (InterruptedException e) {
			throw new IOException(e);
		} finally {
			cleanupDistributedCache();
		}
	}

	protected MockReduceContextWrapper<K1, V1, K2, V2> createContextWrapper() {
		return new MockReduceContextWrapper<K1, V1, K2, V2>(getConfiguration(), groupedInputs,
				mockOutputCreator, this);
	}

	/** Has the MultipleOutputs that the reducer builds on its context replaced by mos. */
	protected void custom(MockReduceContextWrapper<K1, V1, K2, V2> wrapper) throws IOException {
		mos = new MockMultipleOutputs(wrapper.getMockContext());
		try {
			PowerMockito.whenNew(MultipleOutputs.class)
					.withArguments(wrapper.getMockContext()).thenReturn(mos);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
