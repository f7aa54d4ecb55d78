package com.evvivio.util;

import com.melretia.DebugUtils;

import org.joda.time.MutableDateTime;
import org.joda.time.ReadableDateTime;

/** Простой таймер: счётчик позиции, прошедшее время, время окончания и отметка времени. */
public class ProgressTimer {

    // время окончания по умолчанию: очень далёкое будущее, т.е. без окончания
    private static final long ENDLESS_TIME = 33000000000000L;

    // текущая позиция счётчика
    private long position;

    // сколько времени уже прошло от начала ( или времени при начале )
    private final MutableDateTime elapsed = new MutableDateTime();

    // абсолютное время окончания в мс; ENDLESS_TIME, если не задано
    private long endTime;


    // отметка времени, -1, пока не задана
    private long marker = -1L;

    @Override
    public String toString() {
        // For example, with position 3 and endTime 1000 this prints the reset char, then "3/"
        // followed by elapsed and the end time 1000 between the two bracket marks.
        return "" + DebugUtils.resetChar + position + "/" + elapsed + "\u2290 " + endTime + "\u2292";
    }

    /**
     * @param elapsedTime начальное значение прошедшего времени
     * @param position начальная позиция счётчика
     */
    public ProgressTimer(long elapsedTime, long position) {
        this.elapsed.setMillis(elapsedTime);
        this.position = position;
        this.endTime = ENDLESS_TIME;
    }

    public long getPosition() {
        return position;
    }
    public ReadableDateTime getElapsed() {
        return elapsed;
    }

    // истекло ли время окончания
    public boolean isExpired() {
        // A strict comparison: the timer is not yet expired at exactly endTime.
        return endTime < System.currentTimeMillis();
    }

    /**
     * После наступления этого времени isExpired() вернет true
     */
    public long getEndTime() {
        return endTime;
    }

    /**
     * Заданная отметка времени или -1
     */
    public long getMarker() {
        return marker;
    }
    public void setMarker(long curtime) {
        marker = curtime;
    }

    /**
     * Copies only the position and elapsed time; endTime and the marker are kept.
     */
    public void copyFrom(ProgressTimer snapshot) {
        position = snapshot.getPosition();
        elapsed.setMillis(snapshot.getElapsed().getMillis());
    }

    public void setOffset(ReadableDateTime offset) {
        this.elapsed.setMillis(offset.getMillis());
    }

    public void setOffsetAndPosition(ReadableDateTime offset, long position) {
        this.elapsed.setMillis(offset.getMillis());
        this.position = position;
    }

    /**
     * @param absoluteEndTime абсолютное системное время окончания в мс
     */
    public void setEndTime(long absoluteEndTime) {
        endTime = absoluteEndTime;
    }

    /**
     * инкремент счетчика на 1 шаг
     */
    public void advance() {
        position++;
    }

    /**
     * Сбрасывает время окончания и позицию, применяет смещение к прошедшему времени
     * @param offset - смещение времени
     */
    public void resetTo(long offset) {
        endTime = ENDLESS_TIME;
        position = -1L;
        elapsed.add(offset);
    }
}
