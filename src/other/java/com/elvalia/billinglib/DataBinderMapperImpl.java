package com.elvalia.billinglib;

import android.util.SparseIntArray;

import androidx.databinding.DataBinderMapper;

public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * An empty mapping with zero capacity. No binding layouts are registered here.
     */
    public static final SparseIntArray idMapping = new SparseIntArray(0);
}
