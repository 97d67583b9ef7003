/*
 * Runs the mapper on a mock context from createContextWrapper, after custom has each new
 * MultipleOutputs built on that context replaced by the driver's mos, then returns what the
 * context collected.
 */
package org.apache.hadoop.mrunit.mapreduce;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.mapreduce.Counters;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mrunit.MapDriverBase;
import org.apache.hadoop.mrunit.internal.mapreduce.ContextDriver;
import org.apache.hadoop.mrunit.internal.mapreduce.MockMapContextWrapper;
import org.apache.hadoop.mrunit.internal.output.MockMultipleOutputs;
import org.apache.hadoop.mrunit.types.Pair;
import org.powermock.api.mockito.PowerMockito;

/**
 * Stand-in for MRUnit 1.1.0's MapDriver, which has no createContextWrapper or custom hook: runs
 * the mapper on the wrapper's mock context, with the hooks that KeyWrappedMapperDriver overrides.
 */
public class MapDriver<K1, V1, K2, V2> extends MapDriverBase<K1, V1, K2, V2, MapDriver<K1, V1, K2, V2>>
		implements ContextDriver {

	private Mapper<K1, V1, K2, V2> myMapper;
	private final Counters counters = new Counters();

	public MapDriver<K1, V1, K2, V2> withMapper(Mapper<K1, V1, K2, V2> mapper) {
		myMapper = mapper;
		return this;
	}

	public Mapper<K1, V1, K2, V2> getMapper() {
		return myMapper;
	}

	@Override
	public Counters getCounters() {
		return counters;
	}

	@Override
	public List<Pair<K2, V2>> run() throws IOException {
		preRunChecks(myMapper);
		initDistributedCache();
		try {
			MockMapContextWrapper<K1, V1, K2, V2> wrapper = createContextWrapper();
			custom(wrapper);
			myMapper.run(wrapper.getMockContext());
			return wrapper.getOutputs();
		} catch (InterruptedException e) {
			throw new IOException(e);
		} finally {
			cleanupDistributedCache();
		}
	}

	protected MockMapContextWrapper<K1, V1, K2, V2> createContextWrapper() {
		return new MockMapContextWrapper<K1, V1, K2, V2>(getConfiguration(), inputs,
				mockOutputCreator, this);
	}

	/** Has the MultipleOutputs that the mapper builds on its context replaced by mos. */
	protected void custom(MockMapContextWrapper<K1, V1, K2, V2> wrapper) {
		mos = new MockMultipleOutputs(wrapper.getMockContext());
		try {
			PowerMockito.whenNew(MultipleOutputs.class)
					.withArguments(wrapper.getMockContext()).thenReturn(mos);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
