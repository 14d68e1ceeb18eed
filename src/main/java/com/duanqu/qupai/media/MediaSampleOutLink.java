/*
 * Sample sink with a provider hook for requesting samples and an end-of-stream call.
 */
package com.duanqu.qupai.media;

public interface MediaSampleOutLink {

    interface SampleProvider {

        int requestSample(MediaSampleOutLink link);

    }

    void setSampleProvider(SampleProvider provider);

    int writeSample(Sample sample);

    void writeEOS();
}
