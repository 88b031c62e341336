/*
 * Immutable holder of a product type string. Both constructors are private, so a Product can only
 * come from newBuilder().build().
 */
package app.billing;

public final class Product {

    private final String productType;

    public final String getProductType() {
        return productType;
    }

    public static class ProductBuilder {

        private String productType;

        private ProductBuilder() {
        }

        public ProductBuilder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        /**
         * Rejecting a null type here means every built Product has a non-null product type; an
         * empty string still passes.
         */
        public Product build() {
            if (productType == null) {
                throw new IllegalArgumentException("Product type must be set");
            }

            return new Product(this);
        }

    }

    private Product(ProductBuilder builder) {
        this.productType = builder.productType;
    }

    public static ProductBuilder newBuilder() {
        return new ProductBuilder();
    }
}
