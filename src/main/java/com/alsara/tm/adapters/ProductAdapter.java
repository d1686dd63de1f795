package com.alsara.tm.adapters;

import android.content.Context;

import com.alsara.tm.model.Product;

import java.util.ArrayList;

/**
 * Spinner adapter showing the name of each product; getItem returns the Product itself, never null.
 */
public class ProductAdapter extends NameSpinnerAdapter<Product> {

    public ProductAdapter(Context context, ArrayList<Product> products) {
        super(context, products);
    }

    @Override
    String getName(Product item) {
        return item.getName();
    }
}
