package com.calrenor.tenchistv.subtitle;

/**
 * One SRT entry: the text shown from start to end. Its lines are joined with "<br />", since the
 * text is shown through Html.fromHtml.
 */
public class SubtitleCue {
    public SubtitleTime start;
    public SubtitleTime end;
    public String content = "";
}
