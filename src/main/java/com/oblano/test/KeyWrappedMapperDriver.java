package com.oblano.test;

import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mrunit.internal.mapreduce.MockMapContextWrapper;
import org.apache.hadoop.mrunit.mapreduce.MapDriver;
import org.powermock.api.mockito.PowerMockito;

/**
 * Collect map output to the multiepleoutput depending on the input keys.
 *
 * @param <K1> key input
 * @param <V1> value input
 * @param <K2> key output
 * @param <V2> value output
 */
public class KeyWrappedMapperDriver<K1, V1, K2, V2> extends MapDriver<K1, V1, K2, V2> {

	/**
	 * PowerMockito can only intercept the constructor when the class under test is prepared for
	 * it, so every MultipleOutputs created while the mapper runs is replaced by the driver's mos
	 * instance.
	 */
	@Override
	protected void custom(MockMapContextWrapper<K1, V1, K2, V2> wrapper) {
		super.custom(wrapper);
		try {
			PowerMockito.whenNew(MultipleOutputs.class)
					.withAnyArguments().thenReturn(mos);
		} catch (Exception e) {
			// whenNew declares a checked Exception; it is rethrown unchecked so the override keeps
			// the parent's signature.
			throw new RuntimeException(e);
		}
	}

	/**
	 * The raw wrapper type is returned under the generic signature, hence the unchecked warning is
	 * suppressed.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected MockMapContextWrapper<K1, V1, K2, V2> createContextWrapper() {
		return new MockKeyMapContextWrapper(getConfiguration(), inputs,
				mockOutputCreator, this);
	}

}
