package com.oblano.test;

import java.io.IOException;

import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mrunit.internal.mapreduce.MockReduceContextWrapper;
import org.apache.hadoop.mrunit.mapreduce.ReduceDriver;
import org.powermock.api.mockito.PowerMockito;

/**
 * Collect reducer output to the multiepleoutput depending on the input keys.
 *
 * @param <K1> key input
 * @param <V1> value input
 * @param <K2> key output
 * @param <V2> value output
 */
public class KeyWrappedReducerDriver<K1, V1, K2, V2> extends ReduceDriver<K1, V1, K2, V2> {

	/**
	 * Any MultipleOutputs the reducer constructs, with any arguments, is replaced by the driver's
	 * mos so its writes can be checked.
	 */
	@Override
	protected void custom(MockReduceContextWrapper<K1, V1, K2, V2> wrapper) throws IOException {
		super.custom(wrapper);
		try {
			PowerMockito.whenNew(MultipleOutputs.class)
					.withAnyArguments().thenReturn(mos);
		} catch (Exception e) {
			// A failure to set up the constructor stub stops the test instead of letting the real
			// MultipleOutputs be built.
			throw new RuntimeException(e);
		}
	}

	/**
	 * The reducer's output is collected by MockKeyReduceContextWrapper, which adds its split key.
	 */
	@Override
	protected MockReduceContextWrapper<K1, V1, K2, V2> createContextWrapper() {
		return new MockKeyReduceContextWrapper<K1, V1, K2, V2>(getConfiguration(), groupedInputs,
				mockOutputCreator, this);
	}
}
